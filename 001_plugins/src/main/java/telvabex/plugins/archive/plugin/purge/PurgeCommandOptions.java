/*
 * Mutable state shared by every chained PurgeClipCommand: the mode, the success count, the
 * accumulated messages, the pending confirmation, the all-choices and the extra delete targets.
 */
package telvabex.plugins.archive.plugin.purge;

import java.util.ArrayList;
import java.util.List;

import telvabex.plugins.service.ServiceClip;

class PurgeCommandOptions {

    String mode;
    int numPurged = 0;
    String resultMessage = "";
    String confirmMessage = "";
    ServiceClip clipToConfirm;
    boolean confirmYesToAll = false;
    boolean confirmNoToAll = false;
    List<String> deleteWith = new ArrayList<>();

    PurgeCommandOptions(String mode) {
        this.mode = mode;
    }

}
