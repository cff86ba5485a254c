#!/bin/bash
# Stand-in for the alarm/CMS message gateway (alarm.requestUrl, cms.requestUrl): runs
# stubs/java/stubs/AlarmGateway.java in the foreground on 127.0.0.1, port $1 (default 8088); it
# prints every POST it receives (path and decoded form fields) and answers 200.
exec java "$(dirname "$0")/java/stubs/AlarmGateway.java" "${1:-8088}"
