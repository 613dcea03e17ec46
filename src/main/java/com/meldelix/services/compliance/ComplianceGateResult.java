package com.meldelix.services.compliance;

// The outcome of the compliance gate: a status code, the page's response, or an error message.
public class ComplianceGateResult {

    public final int mStatusCode;
    public final String mResponse;
    public final String mError;

    private ComplianceGateResult(int statusCode, String response, String error) {
        mStatusCode = statusCode;
        mResponse = response;
        mError = error;
    }

    public static ComplianceGateResult CreateFailedComplianceGateResult(int statusCode, String error) {
        return new ComplianceGateResult(statusCode, null, error);
    }

    public static ComplianceGateResult CreateCompleteComplianceGateResult(String response) {
        return new ComplianceGateResult(0, response, null);
    }
}
