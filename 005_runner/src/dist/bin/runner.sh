#!/bin/sh
# Starts the runner. JavaFX goes on the module path; $JAVA_OPTS is handed on to java.
LIB="$(cd "$(dirname "$0")/../lib" && pwd)"
FX="$(ls "$LIB"/javafx-*.jar | tr '\n' ':')"
# JFoenix reaches into JavaFX internals: export them to the class path.
FXI="--add-exports=javafx.base/com.sun.javafx.binding=ALL-UNNAMED --add-exports=javafx.base/com.sun.javafx.event=ALL-UNNAMED"
for p in geom scene scene.text scene.traversal stage util; do FXI="$FXI --add-exports=javafx.graphics/com.sun.javafx.$p=ALL-UNNAMED"; done
for p in scene.control scene.control.behavior scene.control.inputmap; do FXI="$FXI --add-exports=javafx.controls/com.sun.javafx.$p=ALL-UNNAMED"; done
CP="$(ls "$LIB"/*.jar | grep -v /javafx- | tr '\n' ':')"
exec java $JAVA_OPTS $FXI --add-opens=javafx.controls/javafx.scene.control.skin=ALL-UNNAMED --module-path "$FX" --add-modules javafx.controls -cp "$CP" su.veltatec.mis.launcher.runner.App "$@"
