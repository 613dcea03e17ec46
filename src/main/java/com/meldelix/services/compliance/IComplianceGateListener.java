package com.meldelix.services.compliance;

// Receives what the compliance gate reports: a final result, or a message sent by the page.
public interface IComplianceGateListener {

    void onResponseReceived(ComplianceGateResult result);

    void onResponseReceived(String data);
}
