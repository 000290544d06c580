/*
 * Reads a two-byte value in thousandths of a volt from parsed bytes 2 and 3 at construction and
 * formats it as volts with one decimal.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.Locale;

public class VoltageResponse extends ObdResponse {

    float voltage;

    public VoltageResponse(byte [] bytes){
        super(bytes);
        voltage = 0.0f;
        calculate();
    }

    public float getVoltage(){return voltage;}

    @Override
    public String getFormattedResult(){
        return String.format(Locale.getDefault(), "%.1f%s", getVoltage(), getUnits());
    }

    @Override
    public String getName(){
        return Command.VOLTAGE.name();
    }

    public void calculate(){
        try {

            // Example: 0x31, 0x2D gives 49 * 256 + 45 = 12589, so 12.589 V, shown as "12.6 V";
            // fewer than four bytes leave 0.0.
            voltage = (buffer.get(2) * 256 + buffer.get(3)) / 1000.0f;
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }

    public String getUnits(){
        return " V";
    }
}
