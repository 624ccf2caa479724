#!/bin/sh
# Starts the client. JavaFX goes on the module path; $JAVA_OPTS is handed on to java (e.g. -Dserver=...).
LIB="$(cd "$(dirname "$0")/../lib" && pwd)"
FX="$(ls "$LIB"/javafx-*.jar | tr '\n' ':')"
CP="$(ls "$LIB"/*.jar | grep -v /javafx- | tr '\n' ':')"
exec java $JAVA_OPTS --module-path "$FX" --add-modules javafx.controls -cp "$CP" su.veltatec.mis.client.App "$@"
