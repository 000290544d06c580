/*
 * Takes vehicle speed in km/h from the third parsed byte and reports it converted to mph while
 * imperialUnits is set, which the constructor does, formatted to two decimals.
 */
package com.zallemex.android.bluetooth.responses;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.Locale;

public class SpeedResponse extends ObdResponse {

    private double metricSpeed;
    private boolean imperialUnits;

    public SpeedResponse(byte [] bytes) {
        super(bytes);
        metricSpeed = 0.0;
        imperialUnits = true;
        calculate();
    }

    public double getSpeed() {
        double convertedSpeed = metricSpeed;
        if (imperialUnits){
            // Example: 100 km/h times 0.621371192 gives 62.137, shown as "62.14 mph".
            convertedSpeed = convertedSpeed * 0.621371192;
        }
        return convertedSpeed;
    }


    @Override
    public String getName(){
        return Command.SPEED.name();
    }

    @Override
    public String getFormattedResult(){
        return String.format(Locale.getDefault(), "%.2f%s", getSpeed(), getUnits());
    }

    public void useImperialUnits() {
        imperialUnits = true;
    }

    public String getUnits(){
        if (imperialUnits){
            return " mph";
        }
        return " km/h";
    }

    public void calculate(){
        try {
            // The byte is used as km/h with no scaling, so the range is 0 to 255; a short reply
            // leaves 0.0.
            metricSpeed = buffer.get(2);
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }

}
