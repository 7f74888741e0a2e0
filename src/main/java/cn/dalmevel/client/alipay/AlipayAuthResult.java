/*
 * Splits the raw result string on "&" and "=" and keeps only the result_code and auth_code values.
 * A null map, or a map without "result", leaves every field null; if a key repeats, the later
 * value wins.
 */
package cn.dalmevel.client.alipay;

import java.util.Map;

/**
 * The result map of an Alipay authorisation: resultStatus, and in result the fields
 * result_code and auth_code ("k=v&k=v"), their values quoted unless removeBrackets.
 */
public class AlipayAuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AlipayAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null)
            return;
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null)
            return;
        for (String part : result.split("&")) {
            int eq = part.indexOf('=');
            // Parts without "=" are skipped.
            if (eq < 0)
                continue;
            String key = part.substring(0, eq);
            String value = part.substring(eq + 1);
            // result_code="abc" gives abc; a value that is a single quote character is kept as it
            // is.
            if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
                value = value.substring(1, value.length() - 1);
            if (key.equals("result_code"))
                resultCode = value;
            else if (key.equals("auth_code"))
                authCode = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
