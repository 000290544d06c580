/*
 * Turns the third parsed byte into a fuel level percentage at construction and formats it with one
 * decimal place, using the default locale's decimal separator.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.Locale;

public class FuelResponse extends ObdResponse {
    protected float fuelPercentage;

    public FuelResponse(byte[] bytes) {
        super(bytes);
        fuelPercentage = 0.0f;
        calculate();
    }

    public float getFuelPercentage(){return fuelPercentage;}

    @Override
    public String getFormattedResult(){
        return String.format(Locale.getDefault(), "%.1f%s", getFuelPercentage(), getUnits());
    }


    @Override
    public String getName(){
        return Command.FUEL_LEVEL.name();
    }

    public void calculate() {
        try {
            // The integer product is divided by a float, so 128 gives 12800 / 255 = 50.196, shown
            // as "50.2 %"; 0 to 255 maps onto 0 to 100, and a short reply leaves 0.0.
            fuelPercentage = (buffer.get(2) * 100) / 255.0f;
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }

    public String getUnits(){
        return " %";
    }
}
