/*
 * Reads the ignition state from the adapter's text reply rather than from hex bytes: the cleaned
 * raw string is compared with "ON", and anything else counts as off.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

public class IgnitionResponse extends ObdResponse {

    private boolean ignitionOn;

    public boolean isIgnitionOn() {
        return ignitionOn;
    }


    public IgnitionResponse(byte[] bytes){
        super(bytes);
        ignitionOn = false;
        calculate();
    }

    @Override
    public String getName(){
        return Command.IGNITION.name();
    }

    @Override
    public String getFormattedResult(){
        if(ignitionOn){
            return "ON";
        }
        return "OFF";
    }

    public void calculate(){
        try {
            // Whitespace, dots and the prompt are already stripped, so "ON" followed by carriage
            // returns and ">" still matches, in any letter case.
            ignitionOn = getResult().equalsIgnoreCase("ON");
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }
}
