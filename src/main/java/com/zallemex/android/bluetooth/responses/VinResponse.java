package com.zallemex.android.bluetooth.responses;

import android.text.TextUtils;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VinResponse extends ObdResponse {

    String vin;

    public VinResponse(byte[] bytes){
        super(bytes);
        vin = "";
        calculate();
    }

    public String getVin(){
        return vin;
    }

    @Override
    public String getFormattedResult(){
        return vin;
    }

    @Override
    public String getName(){
        return Command.VIN.name();
    }

    public void calculate(){

        String res;

        try {

            String temp = getResult();
            if(TextUtils.isEmpty(temp)){return;}

            if (temp.contains(":")) {
                res = temp.replaceAll(".:", "").substring(9);

                //if the decoded text holds anything but letters, digits and spaces, the cut was wrong
                Pattern invalidCharPattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
                Matcher invalidChars = invalidCharPattern.matcher(convertHexToString(res));
                if (invalidChars.find()) {
                    //second attempt, try with something else
                    res = temp.replace("0:49", "");
                    res = res.replaceAll(".:", "");
                }
            }
            else {
                res = temp.replaceAll("49020.", "");
            }

            res = convertHexToString(res);

            res = res.replaceAll("[\\u0000-\\u001F]", "");

            vin = res;
        }
        catch(IndexOutOfBoundsException | NullPointerException e){
            e.printStackTrace();
        }
    }

    public String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        // 49204c6f7665204a617661 split into two characters 49, 20, 4c...
        try {
            for (int i = 0; i < hex.length() - 1; i += 2) {

                //grab the hex in pairs
                String output = hex.substring(i, (i + 2));
                //convert hex to decimal
                int decimal = Integer.parseInt(output, 16);
                //convert the decimal to character
                sb.append((char) decimal);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            sb.setLength(0);
        }

        return sb.toString();
    }

}
