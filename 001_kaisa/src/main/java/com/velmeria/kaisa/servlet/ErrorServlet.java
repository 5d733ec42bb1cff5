/*
 * Accepts a multipart POST on /error carrying a "file" part and an optional "server" parameter,
 * stores the upload as a .zip under the configured error folder, and then either forwards it with
 * repostFile or calls sendLog. The response is 200 once the copy succeeds and 500 when reading or
 * writing the upload throws IOException; forwarding failures are only logged.
 */
package com.velmeria.kaisa.servlet;

import com.velmeria.kaisa.util.PropertyHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
@WebServlet(name = "error", urlPatterns = "/error")
public class ErrorServlet extends HttpServlet {
    public static Logger log = LogManager.getLogger(ErrorServlet.class);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A missing or empty "server" becomes "unknown_server"; otherwise the value is URL-decoded
        // as UTF-8.
        String server = req.getParameter("server") == null || req.getParameter("server").isEmpty() ? "unknown_server" : URLDecoder.decode(req.getParameter("server"), "UTF-8");
        String filename = PropertyHelper.getErrorFolder() + File.separator + server.replaceAll("http://", "").replaceAll("/", "_") + "_" + new SimpleDateFormat("kk:mm:ss_dd-MM-yy").format(Calendar.getInstance().getTime()) + ".zip";

        final Part filePart = req.getPart("file");

        // Copies the upload in 1 KB chunks; FileOutputStream is unbuffered, so the whole file is
        // on disk before it is handed on below.
        try (InputStream in = filePart.getInputStream();
             FileOutputStream fos = new FileOutputStream(filename)) {
            int read;
            final byte[] bytes = new byte[1024];
            while ((read = in.read(bytes)) != -1) {
                fos.write(bytes, 0, read);
            }

            // Only the value "true", in any letter case, selects forwarding.
            if (req.getParameter("application") != null && req.getParameter("application").equalsIgnoreCase("true")) {
                repostFile(filename, server);
            } else {
                sendLog();
            }

            resp.setStatus(200);
        } catch (IOException e) {
            log.error("Ошибка записи файла:", e);
            resp.setStatus(500);
        }
    }

    public void sendLog() {
    }

    public void repostFile(String filename, String server) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost("http://reports.example/error");

        FileBody file = new FileBody(new File(filename));
        StringBody value = null;
        try {
            value = new StringBody(URLEncoder.encode(server, "UTF-8"), ContentType.TEXT_PLAIN);
        } catch (UnsupportedEncodingException e) {
            log.error("Error", e);
        }
        HttpEntity entity = MultipartEntityBuilder.create().addPart("file", file).addPart("server", value).build();
        httpPost.setEntity(entity);
        // Both the client and the response are closed on exit; consume releases the response body
        // so the connection is freed.
        try (httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                log.info(response.getStatusLine().getStatusCode());
            }
            EntityUtils.consume(resEntity);
        } catch (IOException e) {
            log.error("Error", e);
        }
    }
}
