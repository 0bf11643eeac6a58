package servidor;

import es.velrabex.verbo.Utilidades;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the licence web server (both hosts the app names, path /api/verbo/1/), which can't
 * be had here. It always refuses a licence: activation, evaluation and activation codes get the
 * refusal status the app reads, never a licence. It answers the other requests as the app's
 * parsers read them and keeps accounts (made by sign-up) and sessions in memory.
 * The app reaches it as its HTTP proxy (127.0.0.1, port()): it answers CONNECT, then serves TLS
 * with a certificate for both host names, made once per JVM with the JDK's keytool; the JVM's
 * trust store (javax.net.ssl.trustStore) is set to it.
 */
public class ServidorLicencias {
    private static final String[] HOSTS = {"www.licencias-app.example", "www.servidor.example"};
    private static final String CLAVE = "servidor";

    /** Paths of the requests received, in order. */
    public final List<String> peticiones = new CopyOnWriteArrayList<>();
    private final Map<String, String> cuentas = new ConcurrentHashMap<>(); // e-mail -> md5Salt(password)
    private final Map<String, String> sesiones = new ConcurrentHashMap<>(); // session key -> e-mail
    private final ServerSocket escucha;
    private final SSLContext tls;

    public ServidorLicencias() throws Exception {
        String almacen = System.getProperty("javax.net.ssl.trustStore");
        if (almacen == null) {
            almacen = Files.createTempDirectory("servidor") + "/servidor.p12";
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", almacen, "-storetype", "PKCS12", "-storepass", CLAVE, "-alias", CLAVE,
                    "-keyalg", "RSA", "-validity", "7", "-dname", "CN=" + HOSTS[0],
                    "-ext", "SAN=dns:" + HOSTS[0] + ",dns:" + HOSTS[1]).inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool");
            System.setProperty("javax.net.ssl.trustStore", almacen);
            System.setProperty("javax.net.ssl.trustStorePassword", CLAVE);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(almacen)) {
            claves.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(claves, CLAVE.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        escucha = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread hilo = new Thread(() -> {
            try {
                while (true) {
                    Socket s = escucha.accept();
                    new Thread(() -> atiende(s)).start();
                }
            } catch (IOException e) {
            }
        });
        hilo.setDaemon(true);
        hilo.start();
    }

    public int port() {
        return escucha.getLocalPort();
    }

    public void cierra() throws IOException {
        escucha.close();
    }

    /** One proxy connection: CONNECT, then TLS, then HTTP requests until the client closes it. */
    private void atiende(Socket s) {
        try (Socket c = s) {
            String host = cabecera(c.getInputStream()).split(" ")[1].split(":")[0];
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(c, host, 443, true);
            t.setUseClientMode(false);
            for (String peticion; !(peticion = cabecera(t.getInputStream())).isEmpty(); ) {
                String ruta = peticion.split(" ")[1];
                peticiones.add(ruta);
                String sesion = peticion.replaceAll("(?s).*\r\nCookie: [^\r]*sesion=(\\w+).*", "$1");
                responde(t.getOutputStream(), ruta.split("\\?")[0].replace("/api/verbo/1/", ""),
                        parametros(ruta), sesiones.containsKey(sesion) ? sesion : null);
            }
        } catch (IOException e) {
        }
    }

    private void responde(OutputStream out, String nombre, Map<String, String> par, String sesion) throws IOException {
        String email = sesion == null ? "" : sesiones.get(sesion);
        int estado = 200;
        String cuerpo = "", cookie = "";
        switch (nombre) {
            case "login.xml": // a session for any address; the password is checked with the next request
                sesion = UUID.randomUUID().toString().replace("-", "");
                sesiones.put(sesion, par.get("email"));
                cuerpo = "<session_key>" + sesion + "</session_key>";
                cookie = "Set-Cookie: sesion=" + sesion + "; Path=/\r\n";
                break;
            case "signup.xml": // 403: address already taken
                if (cuentas.putIfAbsent(email, Utilidades.md5Salt(par.get("password"))) != null)
                    estado = 403;
                break;
            case "activate_licence.xml": // 401: unknown account or wrong password; 402: no licence to give, code not valid
                String sal = cuentas.get(email);
                if (sal == null || !Utilidades.md5(sal + sesion).equals(par.get("pass")))
                    estado = 401;
                else {
                    estado = 402;
                    cuerpo = "<licence_list>\n</licence_list>"; // the account holds none
                }
                break;
            case "check_machine_used.xml": // no machine has had an evaluation here
                cuerpo = "<result>no</result>";
                break;
            case "create_eval_licence.xml": // evaluation refused
                estado = 403;
                break;
            case "confirm_eval_licence.xml": // no evaluation on record
                estado = 404;
                break;
            case "accept_mailing.xml":
            case "revoke_licence.xml": // this machine holds no licence here: nothing left to free
                break;
            case "get_plugin_list.xml": // no licence for this machine (the app's Utilidades.PAGO_NECESARIO)
                estado = 402;
                break;
            case "update_version.xml": // the app's R.string.actualizado: the version sent is current
                cuerpo = "<result>updated</result>";
                break;
            default:
                estado = 404;
        }
        // in one write (one TLS record), as a server sends a short answer: the app closes the
        // connection before reading some bodies, and httpclient then reads them from its buffer
        out.write(("HTTP/1.1 " + estado + " -\r\nContent-Length: " + cuerpo.getBytes(StandardCharsets.UTF_8).length
                + "\r\n" + cookie + "\r\n" + cuerpo).getBytes(StandardCharsets.UTF_8));
    }

    /** Request line and headers up to the empty line; "" when the connection is closed. */
    private static String cabecera(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; b.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; )
            b.append((char) c);
        return b.toString();
    }

    private static Map<String, String> parametros(String ruta) {
        Map<String, String> par = new HashMap<>();
        if (ruta.contains("?"))
            for (String p : ruta.substring(ruta.indexOf('?') + 1).split("&"))
                par.put(p.split("=")[0], URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
        return par;
    }
}
