package com.zallemex.android.bluetooth.responses;

import android.text.TextUtils;

import com.zallemex.android.bluetooth.commands.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decodes a mode 03 reply: each frame is 0x43 followed by three two-byte codes, e.g. 43 01 33 00 00
 * 00 00 gives P0133. The top two bits of a code's first byte pick P, C, B or U; empty pairs are
 * skipped.
 */
public class GenericTcResponse extends ObdResponse {

    private static final char[] SYSTEMS = {'P', 'C', 'B', 'U'};
    private static final int FRAME_LENGTH = 7;

    private List<String> codes;

    public GenericTcResponse(byte[] bytes) {
        super(bytes);
        codes = new ArrayList<>();
        calculate();
    }

    @Override
    public String getName() {
        return Command.TROUBLE_CODES.name();
    }

    @Override
    public String getFormattedResult() {
        return TextUtils.join(",", codes);
    }

    public void calculate() {
        for (int frame = 0; frame + FRAME_LENGTH <= buffer.size(); frame += FRAME_LENGTH) {
            for (int i = frame + 1; i < frame + FRAME_LENGTH; i += 2) {
                int high = buffer.get(i);
                int low = buffer.get(i + 1);
                if (high == 0 && low == 0) {
                    continue;
                }
                codes.add(String.format(Locale.US, "%c%d%X%02X", SYSTEMS[high >> 6], (high >> 4) & 0x3, high & 0xF, low));
            }
        }
    }
}
