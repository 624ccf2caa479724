module launcher {
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.base;
    requires javafx.graphics;
    requires gson;
    requires com.jfoenix;
    requires java.desktop;
    requires java.sql;
    requires okhttp3.logging;
    requires okhttp3;
    requires retrofit2.converter.gson;
    requires io.reactivex.rxjava2;
    requires java.net.http;
    exports su.veltatec.mis.launcher;
    exports su.veltatec.mis.launcher.update.model;
    exports su.veltatec.mis.launcher.update.service.dto;
    opens su.veltatec.mis.launcher;
    opens su.veltatec.mis.launcher.update.service.dto;
}
