/*
 * Registers an object with the platform MBean server under a name built from its class, skipping
 * names already taken and logging any failure instead of throwing.
 */
package util;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXUtil {
	private static final Logger log = LoggerFactory.getLogger(JMXUtil.class);

	public static final String prePackage = "elog.";

	public static synchronized void register(Object object) {
		try{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// For example, an instance of a.b.Foo gets the name "elog.a.b:type=Foo".
			String mbeanName = prePackage +object.getClass().getPackage().getName() + ":type=" + object.getClass().getSimpleName();
			ObjectName name = new ObjectName(mbeanName);
			// Only the first instance of each class gets registered, since later ones map to the
			// same name.
			if (!mbs.isRegistered(name)) mbs.registerMBean(object, name);
		}catch (Throwable e){
			log.error("register jmx got an exception ",e);
		}
	}
}
