/*
 * Computes engine speed from the third and fourth parsed bytes at construction.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.Locale;

public class RpmResponse extends ObdResponse {

    private int rpm;

    public RpmResponse(byte[] bytes){
        super(bytes);
        rpm = 0;
        calculate();
    }

    public int getRpm(){return rpm;}

    @Override
    public String getName(){
        return Command.ENGINE_RPM.name();
    }

    @Override
    public String getFormattedResult(){
        return String.format(Locale.getDefault(), "%d%s", getRpm(), getUnits());
    }

    public void calculate(){
        try {

            // The two bytes form a 16-bit count of quarter revolutions: 0x1A, 0xF8 gives (26 * 256
            // + 248) / 4 = 1726; integer division drops any remainder, and short replies leave 0.
            rpm = (buffer.get(2) * 256 + buffer.get(3)) / 4;
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }

    public String getUnits(){
        return " RPM";
    }
}
