/*
 * Builds JDK dynamic proxies over the one injected ElogSearchService bean, using the current
 * thread's context class loader. The alarm variant uses the base invocation handler with no result
 * modification and exposes the proxy as ElogAlarmSearchService. The two search variants wrap the
 * same bean in ElogSearchInvocationHandler with the default modifiers from ModifyStrategyFactory
 * for the given time field and zone. Each call creates a new proxy.
 */
package com.garmevel.elog.esearch.proxy;

import com.garmevel.elog.esearch.service.ElogAlarmSearchService;
import com.garmevel.elog.esearch.service.ElogSearchService;
import com.garmevel.elog.esearch.strategy.ModifyStrategyFactory;

import java.lang.reflect.Proxy;
import java.time.ZoneId;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElogSearchProxy {

	private static final Logger log = LoggerFactory.getLogger(ElogSearchProxy.class);
	
	@Autowired
	private ElogSearchService elogSearchService;
		
	public ElogAlarmSearchService getAlarmSearchService(){
		Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] {ElogAlarmSearchService.class},
	            new ElogBaseSearchInvocationHandler(elogSearchService));
		return (ElogAlarmSearchService) proxy;
	}
	
	public ElogSearchService getSearchService(String timeField, String timeZoneId){
		// ZoneId.of throws on an unknown or malformed id, so a bad id fails before any proxy is
		// built; the zone is converted to a TimeZone for the modifiers.
		Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] {ElogSearchService.class},
	            new ElogSearchInvocationHandler(
					elogSearchService,
					ModifyStrategyFactory.getDefaultResultFieldModify(timeField, TimeZone.getTimeZone(ZoneId.of(timeZoneId)))
				));
		return (ElogSearchService) proxy;
	}

	/**
	 * Same as the String overload, but the caller supplies an already parsed ZoneId.
	 */
	public ElogSearchService getSearchService(String timeField, ZoneId zoneId){
		Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] {ElogSearchService.class},
				new ElogSearchInvocationHandler(
						elogSearchService,
						ModifyStrategyFactory.getDefaultResultFieldModify(timeField, TimeZone.getTimeZone(zoneId))
				));
		return (ElogSearchService) proxy;
	}

}
