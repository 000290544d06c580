/*
 * Decodes the diagnostic status reply: the third parsed byte carries the malfunction lamp flag in
 * its top bit and the stored code count in its low seven bits, both computed once at construction.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

public class DiagnosticTcResponse extends ObdResponse {

    private boolean milOn;
    private int codeCount;

    public DiagnosticTcResponse(byte[] bytes){
        super(bytes);
        milOn = false;
        codeCount = 0;
        calculate();
    }

    @Override
    public String getName(){
        return Command.DTC_INFO.name();
    }

    public boolean isMilOn(){return milOn;}

    public int codeCount(){
        return codeCount;
    }

    @Override
    public String getFormattedResult(){
        String milStatus = "";
        if(milOn){
            milStatus = "MIL is ON: ";
        }
        else {
            milStatus = "MIL is OFF: ";
        }

        return milStatus + codeCount + " codes";
    }

    public void calculate(){
        try {
            // Index 2 skips the first two parsed bytes; with fewer than three bytes the caught
            // exception leaves MIL off and zero codes.
            int bit = buffer.get(2);

            milOn = (bit & 0x80) == 0x80;
            // Example: 0x83 gives MIL on and 3 codes.
            codeCount = bit & 0x7f;
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }
}
