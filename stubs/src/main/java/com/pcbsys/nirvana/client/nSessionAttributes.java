/* Stand-in for the messaging realm client: where a session connects, a realm URL such as nsp://host:9000 (or a comma-separated list). */
package com.pcbsys.nirvana.client;

public class nSessionAttributes {
    private final String url;

    public nSessionAttributes(String url) {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("no realm URL given");
        for (String u : url.split(","))
            if (!u.trim().matches("[A-Za-z]+://\\S+")) throw new IllegalArgumentException("not a realm URL: " + u.trim());
        this.url = url.trim();
    }

    public String getUrl() {
        return url;
    }
}
