/*
 * Sends error reports as ErrorMessage objects through ScreenCollector's sendMessage with code 13,
 * and swallows any exception raised while doing so. reportError keeps a static map from each
 * exception's toString() text to a running index, so a repeated error goes out as a short number
 * instead of its text. takeErrorTable later sends the whole map as a "TABLE" message and clears
 * it, while resetErrorCodes clears it without sending. The map is a plain HashMap created on first
 * use.
 */
package io.draveza.service.main.capture;

import android.util.Log;

import io.draveza.service.main.ScreenCollector;
import io.draveza.service.main.model.ErrorMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class ErrorReporter {

    /**
     * Keys are e.toString() (class name and message, not the stack trace) and values are indexes.
     * The field stays null until reportError runs while the collector is running.
     */
    private static HashMap<String, Integer> errorCodes = null;

    public static void resetErrorCodes(){
        if (errorCodes!=null)
            errorCodes.clear();
    }
    public static void reportSendFailure(int statusCode, String body){
        try {
            // The body comes first, then the status, so body "busy" with status 503 gives
            // "busy::503"; a null body becomes the text "null".
            String codeAndBody = "" + body + "::" + statusCode;
            ErrorMessage msg = new ErrorMessage("SEND_FAIL_TYPE", codeAndBody);
            ScreenCollector.getInstance().sendMessage(13, msg);
        } catch (Exception e){

        }
    }

    public static void reportError(String tag, Exception e) {
        // The log line is written whether or not the collector runs; only the send below depends
        // on isRunning().
        Log.e("Draveza", "ineer : " + tag + ":" + e.getMessage());
        try {
            if (ScreenCollector.isRunning()) {
                String stack = e.toString();


                if (errorCodes == null) {
                    errorCodes = new HashMap<>();
                }


                // each distinct exception is sent as its index in the error table
                String msg;
                // An index is the map size at first sight, so indexes run 0, 1, 2 in order of
                // arrival: the first new exception on an empty map is sent as "0". After a clear,
                // numbering restarts at 0.
                if (errorCodes.containsKey(stack)) {
                    msg = String.valueOf(errorCodes.get(stack));
                } else {
                    int size = errorCodes.size();
                    errorCodes.put(stack, size);
                    msg = String.valueOf(size);
                }
                ErrorMessage errorMessage = new ErrorMessage(tag, msg);
                ScreenCollector.getInstance().sendMessage(13, errorMessage);
            }
        } catch (Exception ex) {

        }
    }

    public static void reportCriticalError(Throwable e) {
        try {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.close();
            String stackTrace = sw.toString();
            // The full printed stack trace is shortened with StringUtil.truncate before being
            // sent.
            String codeAndBody = StringUtil.truncate(stackTrace);
            ErrorMessage msg = new ErrorMessage("CRITICAL_ERROR", codeAndBody);
            // The message is built first, but it is sent only while the collector is running;
            // otherwise it is dropped.
            if (ScreenCollector.isRunning()) {
                ScreenCollector.getInstance().sendMessage(13, msg);
            }
        } catch (Exception ex) {

        }

    }

    public static ErrorMessage takeErrorTable() {
        ErrorMessage errorMessage = null;
        try {
            if (errorCodes == null || errorCodes.isEmpty()){
                return null;
            }

            // The text is HashMap.toString(), such as "{java.lang.Exception: x=0}", which pairs
            // each exception text with its index. Clearing afterwards restarts indexes at 0, so
            // each table only explains the indexes sent since the previous table or reset.
            errorMessage = new ErrorMessage("TABLE", errorCodes.toString());
            errorCodes.clear();
        } catch (Exception e){
        } finally {
            // Returning from finally discards any exception from the try block, so the caller gets
            // either the table message or null.
            return errorMessage;
        }
    }
}
