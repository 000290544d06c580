/*
 * Reads a four-byte odometer value in tenths of a kilometre at construction and reports it as a
 * whole number, converted to miles while imperialUnits is set, which the constructor does.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.Locale;

public class OdometerResponse extends ObdResponse {

    private double odometerKilometers;
    private boolean imperialUnits;

    public OdometerResponse(byte [] bytes) {
        super(bytes);
        odometerKilometers = 0.0;
        imperialUnits = true;
        calculate();
    }

    public int getOdometer(){
        double convertedOdometer = odometerKilometers;
        if (imperialUnits){
            // Example: 10000.0 km times 0.62137 is 6213.7, and the int cast truncates to 6213.
            convertedOdometer = convertedOdometer * 0.62137;
        }
        return (int)convertedOdometer;
    }

    @Override
    public String getName(){
        return Command.MILEAGE.name();
    }

    @Override
    public String getFormattedResult(){
        return String.format(Locale.getDefault(), "%d%s", getOdometer(), getUnits());
    }

    public void useImperialUnits(){
        imperialUnits = true;
    }

    /**
     * Follows the same flag as getOdometer so the label matches the converted number.
     */
    public String getUnits(){
        if (imperialUnits){
            return " mi";
        }
        return " km";
    }

    public void calculate(){
        try {

            // Bytes 2 to 5 form a big-endian number: 00 01 86 A0 is 100000, so 10000.0 km; missing
            // bytes leave 0.0.
            odometerKilometers = (buffer.get(2) * Math.pow(2,24) + buffer.get(3) * Math.pow(2,16) + buffer.get(4) * Math.pow(2,8) + buffer.get(5)) / 10.00;
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }
}
