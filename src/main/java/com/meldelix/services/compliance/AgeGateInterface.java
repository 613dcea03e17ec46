package com.meldelix.services.compliance;

// Implemented by the Unity side and handed to ComplianceUnityAdapter; receives the gate's results as JSON.
public interface AgeGateInterface {

    void SendData(String data);
}
