/*
 * Holds the raw map, and resultStatus stays null until parseResult has been called.
 */
package cn.dalmevel.client.alipay;

import java.util.Map;

/**
 * The result map of PayTask.payV2: resultStatus ("9000" paid), result and memo.
 */
public class AlipayPayResult {
    private Map<String, String> rawResult;
    private String resultStatus;

    public AlipayPayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    /**
     * A null map leaves resultStatus null.
     */
    public void parseResult() {
        if (rawResult != null)
            resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
