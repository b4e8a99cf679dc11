// Stands in for the platform's base class of permission upgrade hooks.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    /** The exception's stack trace as text. */
    protected String printMyStatckTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
