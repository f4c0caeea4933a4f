// Stand-in for the OTP view's completion listener (com.mukesh.OnOtpCompletionListener).
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
