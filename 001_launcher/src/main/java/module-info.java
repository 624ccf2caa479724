/**
 * Declares the launcher module's dependencies on JavaFX, Gson, Retrofit, OkHttp, RxJava, PDFBox
 * and the JDK HTTP client, and exports and opens the launcher and update model packages.
 */
module launcher {
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.base;
    requires javafx.graphics;
    requires gson;
    requires com.jfoenix;
    requires java.desktop;
    requires javafx.web;
    requires javafx.media;
    requires org.controlsfx.controls;
    requires java.sql;
    requires retrofit2;
    requires org.apache.commons.io;
    requires okhttp3.logging;
    requires pdfbox;
    requires okhttp3;
    requires retrofit2.converter.gson;
    requires io.reactivex.rxjava2;
    requires java.net.http;
    // A static requirement is needed at compile time but optional at run time.
    requires static osgi.core;

    // Opening the package lets reflection-based code, such as JavaFX and Gson, reach its
    // non-public members at run time.
    opens su.veltatec.mis.launcher;
    exports su.veltatec.mis.launcher;

    exports su.veltatec.mis.launcher.update.model;
    opens su.veltatec.mis.launcher.update.model;
}
