// Certificado de los servicios sustitutos para pruebas locales (no forma parte del mod): un par de claves autofirmado
// creado con keytool para todos los nombres de stubs/services/hosts, y un almacén de confianza que solo tiene ese
// certificado (el mod lo usa con -Djavax.net.ssl.trustStore).
package services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Tls {
    static final Path HOSTS = Path.of("stubs/services/hosts");
    static final Path DIR = Path.of("run/tls");
    static final Path KEYS = DIR.resolve("standins.p12"), TRUST = DIR.resolve("truststore.p12"), CERT = DIR.resolve("standins.crt");
    private static final String PASSWORD = "floatnote";
    private static SSLContext server;

    private Tls() {
    }

    /** Contexto TLS de los servidores sustitutos. */
    public static synchronized SSLContext context() throws IOException {
        if (server != null) return server;
        try {
            create();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(KEYS), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return server = context;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("No se pudo preparar TLS: " + ex.getMessage(), ex);
        }
    }

    /** Solo para pruebas en el mismo proceso: los clientes de esta JVM confían en el certificado de los sustitutos. */
    public static synchronized void trustInThisJvm() throws IOException {
        try {
            create();
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(TRUST));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(context);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("No se pudo confiar en el certificado: " + ex.getMessage(), ex);
        }
    }

    // Se crea una vez; se vuelve a crear si el archivo de hosts cambió después
    private static void create() throws IOException, InterruptedException {
        if (Files.exists(KEYS) && Files.exists(TRUST) && Files.getLastModifiedTime(KEYS).compareTo(Files.getLastModifiedTime(HOSTS)) >= 0) return;
        Files.createDirectories(DIR);
        for (Path file : List.of(KEYS, TRUST, CERT)) Files.deleteIfExists(file);
        keytool("-genkeypair", "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Servicios sustitutos de FloatNote", "-ext", "SAN=" + names(),
                "-keystore", KEYS.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standins", "-keystore", KEYS.toString(), "-storepass", PASSWORD, "-file", CERT.toString());
        keytool("-importcert", "-noprompt", "-alias", "standins", "-file", CERT.toString(),
                "-keystore", TRUST.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    // dns:nombre para cada nombre del archivo de hosts, sin comentarios
    private static String names() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(HOSTS)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) names.add("dns:" + words[i]);
        }
        return String.join(",", names);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool falló: " + output.trim());
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
