package com.velmeria.kaisa.desktopClient.model;

public class ProxyData {

    private String authHeader;
    private String url;

    public ProxyData(String authHeader, String url) {
        this.authHeader = authHeader;
        this.url = url;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getUrl() {
        return url;
    }

    public static ProxyData parseProxyUrl(String proxy) {
        // Убираем протокол из строки (http:// или https://)
        String scheme = "";
        if (proxy.startsWith("http://")) {
            scheme = "http://";
            proxy = proxy.substring(7); // Убираем "http://"
        } else if (proxy.startsWith("https://")) {
            scheme = "https://";
            proxy = proxy.substring(8); // Убираем "https://"
        }

        // Разделяем строку на часть авторизации и адрес по первому "@"
        String[] parts = proxy.split("@", 2);
        // The limit of 2 splits at the first "@" only, and any later "@" stays in the address
        // part.
        String authPart = parts[0];
        String urlPart = parts[1];

        // Возвращаем объект ProxyData
        return new ProxyData(authPart, scheme + urlPart);
    }

}
