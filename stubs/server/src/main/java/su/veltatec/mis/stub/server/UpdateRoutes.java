// Stand-in for the MIS server (not part of the program): client package for the launcher, launcher jar for the runner.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

final class UpdateRoutes {
    private static final String BASE = "/mis/api/update/v1/";

    static void register(Server s) {
        Path client = s.file("client");
        String pkg = BASE + "package/" + (client == null ? "" : client.getFileName());
        s.route("POST", BASE + "version", r -> {
            if (client == null) {
                throw new Server.Fail(404, "Пакет клиента не задан");
            }
            JsonObject v = new JsonObject();
            v.addProperty("version", s.settings.getOrDefault("client-version", "1.0"));
            v.addProperty("url", r.absolute(pkg));
            v.addProperty("releaseNotes", s.settings.getOrDefault("release-notes", ""));
            return v;
        });
        s.route("GET", pkg, r -> bytes(client, "Пакет клиента не задан"));

        Path launcher = s.file("launcher");
        s.route("GET", BASE + "launcher", r -> {
            String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes(launcher, "Лаунчер не задан"))));
            if (md5.equalsIgnoreCase(r.q("md5"))) {
                return null;
            }
            JsonObject o = new JsonObject();
            o.addProperty("uri", r.absolute(BASE + "launcher/launcher.jar"));
            return o;
        });
        s.route("GET", BASE + "launcher/launcher.jar", r -> bytes(launcher, "Лаунчер не задан"));
    }

    /** The file's bytes, read on each request; 404 with the text when the setting is absent. */
    private static byte[] bytes(Path file, String missing) throws Exception {
        if (file == null) {
            throw new Server.Fail(404, missing);
        }
        return Files.readAllBytes(file);
    }
}
