/*
 * Treats a clear-codes reply as successful when its cleaned text contains "ok" in any case; the
 * display string is the cleaned text itself.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

public class ResetDtcResponse extends ObdResponse {

    private boolean success;

    public ResetDtcResponse(byte[] bytes){
        super(bytes);
        success = false;
        calculate();
    }

    @Override
    public String getName(){
        return Command.IMMEDIATE_RESET_DTC.name();
    }

    @Override
    public String getFormattedResult(){
        return getResult();
    }

    public void calculate(){

        // rawData is never null, so an empty or status reply simply leaves success false.
        if(getResult().toLowerCase().contains("ok")){
            success = true;
        }
    }

    public boolean getResetResult(){
        return success;
    }
}
