// Stand-in for the survey server, which can't be had here. It answers POST aresearchanswerresult on
// localhost, encrypted with kisa as the app expects, from the respondents in
// stubs/survey/respondents.json.
package com.midador.bsks_abookn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SurveyServer {
    /** The port of researchurl in src/main/res/values/strings.xml. */
    public static final int PORT = 18089;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/aresearchanswerresult", SurveyServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String param = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("param=")) {
                param = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8);
            }
        }
        kisa shinc = new kisa();
        String request = shinc.sdecryptutf(param);
        String body = "";
        if (!request.isEmpty()) {
            try {
                JSONObject xidps = new JSONObject(request).getJSONObject("xidps");
                JSONArray respondents = new JSONArray(Files.readString(Paths.get("stubs/survey/respondents.json")));
                JSONArray resultList = new JSONArray();
                boolean known = false;
                for (int i = 0; i < respondents.length(); i++) {
                    JSONObject respondent = respondents.getJSONObject(i);
                    if (respondent.getString("researchnum").equals(xidps.getString("researchnum"))) {
                        known = true;
                        if (respondent.getString("questionnum").equals(xidps.getString("questionnum"))
                                && respondent.getString("answernum").equals(xidps.getString("answernum"))) {
                            resultList.put(respondent);
                        }
                    }
                }
                JSONObject result = new JSONObject().put("status", known ? "200" : "404");
                if (known) {
                    result.put("resultList", resultList);
                }
                body = shinc.sencrypt(new JSONObject().put("xidps", result).toString());
            } catch (JSONException e) {
                // A request without the three numbers gets the empty body too.
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("survey stand-in on port " + PORT);
    }
}
