// Stand-in for the MDB/5-inch board (screen, keypad, card reader, coin and bill changers, 60 motors)
// on the MDB port: reads BaseDrive's DriveProtocol frames (02, length, command, group, dest, payload,
// 03, two check bytes) and answers each one as the board does, with the same command and dest 0:
// status, ship and ship-test results, card reader, payouts, pay-result and screen acknowledgements,
// board parameters and actions, firmware chunks. Keys pressed, cards shown and coins and bills put in
// on it (pressKey, presentCard, acceptCoin, acceptBill) are reported one per status answer, in order.
package com.tallanor.springboard.drive2;

import android_serialport_api.BoardStandIn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallanor.springboard.drive.FrameEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class MdbBoardStandIn extends BoardStandIn
{
    private static final int MOTORS = 60;

    private byte[] line = new byte[0];
    private final Map<Integer, JsonObject> screens = new ConcurrentHashMap<>();
    private final Map<String, String> payouts = new HashMap<>();
    private final JsonObject params = new JsonObject();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int nextChunk = 1;
    private int swipe = 0;                  // card reader: 0 idle, 1 waiting for a card
    private int swipeSlot = -1;
    private String swipePrice = null;
    private long swipeEnd = 0;
    private final Queue<JsonObject> events = new ArrayDeque<>();   // not yet reported
    private boolean started = false;

    @Override
    protected synchronized void onReceive(byte[] data)
    {
        byte[] all = Arrays.copyOf(line, line.length + data.length);
        System.arraycopy(data, 0, all, line.length, data.length);
        line = all;
        while (line.length > 0)
        {
            if (line[0] != 0x02)
            {
                line = Arrays.copyOfRange(line, 1, line.length);
                continue;
            }
            if (line.length < 9)
            {
                return;
            }
            int size = (((line[1] & 0xFF) << 8) | (line[2] & 0xFF)) + 6;
            if (line.length < size)
            {
                return;
            }
            if (line[size - 3] != 0x03)
            {
                line = Arrays.copyOfRange(line, 1, line.length);
                continue;
            }
            byte[] frame = Arrays.copyOf(line, size);
            line = Arrays.copyOfRange(line, size, line.length);
            answer(frame[3] & 0xFF, frame[4], Arrays.copyOfRange(frame, 6, size - 3));
        }
    }

    private void answer(int command, byte group, byte[] payload)
    {
        JsonObject out = new JsonObject();
        if (0x27 == command)
        {
            chunk(payload, out);
        }
        else
        {
            JsonObject in;
            try
            {
                in = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                return;
            }
            command(command, in, out);
        }
        byte[] json = out.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[json.length + 9];
        frame[0] = 0x02;
        frame[1] = (byte) ((json.length + 3) >> 8);
        frame[2] = (byte) (json.length + 3);
        frame[3] = (byte) command;
        frame[4] = group;
        frame[5] = 0x00;
        System.arraycopy(json, 0, frame, 6, json.length);
        frame[frame.length - 3] = 0x03;
        reply(FrameEncoder.encode(frame));
    }

    private void command(int command, JsonObject in, JsonObject out)
    {
        int slot = number(in, "SLOT");
        boolean motor = slot >= 1 && slot <= MOTORS;
        switch (command)
        {
            case 2505 & 0xFF:
                status(out);
                return;
            case 14:
            case 4:
            case 16:
                out.addProperty("SLOT", slot);
                out.addProperty("RES", motor ? 0 : 1);  // 1: no such motor
                return;
            case 150:
                payouts.put(text(in, "TRADE"), text(in, "AMOUNT"));
                out.addProperty("TRADE", text(in, "TRADE"));
                out.addProperty("PAID", text(in, "AMOUNT"));
                out.addProperty("RES", 0);
                return;
            case 151:
                String paid = payouts.get(text(in, "TRADE"));
                out.addProperty("TRADE", text(in, "TRADE"));
                out.addProperty("PAID", paid);
                out.addProperty("RES", null == paid ? 2 : 0);
                return;
            case 100:
                out.addProperty("ACT", number(in, "ACT"));
                out.addProperty("RES", 0);
                return;
            case 2511 & 0xFF:
                for (String key : in.keySet())
                {
                    out.add(key, params.get(key));
                }
                out.addProperty("RES", 0);
                return;
            case 2512 & 0xFF:
                for (Map.Entry<String, JsonElement> e : in.entrySet())
                {
                    params.add(e.getKey(), e.getValue());
                }
                out.addProperty("RES", 0);
                return;
            case 160:
            case 162:
            case 163:
            case 164:
            case 165:
                screens.put(command, in);
                out.addProperty("RES", 0);
                return;
            case 189:
                if (1 == swipe)
                {
                    out.addProperty("RES", 1);      // a card payment is already open
                    return;
                }
                swipe = 1;
                swipeSlot = slot;
                swipePrice = text(in, "PRICE");
                swipeEnd = System.currentTimeMillis() + 1000L * number(in, "TIME");
                out.addProperty("SWIPE", swipe);
                out.addProperty("RES", 0);
                return;
            case 190:
                swipe = 0;
                out.addProperty("RES", 0);
                return;
            case 195:
            case 196:
                out.addProperty("TRADE", text(in, "TRADE"));
                out.addProperty("RES", 0);
                return;
            default:
                out.addProperty("RES", 255);
        }
    }

    private void status(JsonObject out)
    {
        if (!started)
        {
            started = true;
            out.addProperty("VER", "MDB5-1.0");
        }
        out.addProperty("COIN", 1);
        out.addProperty("BILL", 1);
        out.addProperty("CARD", 1);
        if (1 == swipe && System.currentTimeMillis() > swipeEnd)
        {
            swipe = 0;                             // nobody showed a card in the pay time
            events.add(card(-1));
        }
        JsonObject event = events.poll();
        if (null != event)
        {
            for (Map.Entry<String, JsonElement> e : event.entrySet())
            {
                out.add(e.getKey(), e.getValue());
            }
        }
        out.addProperty("MORE", events.isEmpty() ? 0 : 1);
        out.addProperty("SWIPE", swipe);
        out.addProperty("RES", 0);
    }

    // chunk number and count (two bytes each), then the data; chunks must come in order from 1
    private void chunk(byte[] payload, JsonObject out)
    {
        int number = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        int count = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
        if (1 == number)
        {
            firmware.reset();
            nextChunk = 1;
        }
        out.addProperty("PKG", number);
        if (number != nextChunk || number > count)
        {
            out.addProperty("RES", 1);
            return;
        }
        firmware.write(payload, 4, payload.length - 4);
        nextChunk++;
        out.addProperty("RES", 0);
    }

    /** A key is pressed: a digit, "E" enter, "C" back or "R" payout. */
    public synchronized void pressKey(String key)
    {
        report("KEY", key);
    }

    /** A coin is put in (its value as amount text, e.g. "0.50"). */
    public synchronized void acceptCoin(String value)
    {
        report("COININ", value);
    }

    /** A bill is put in (its value as amount text, e.g. "5.00"). */
    public synchronized void acceptBill(String value)
    {
        report("BILLIN", value);
    }

    /**
     * A card is shown to the open card payment: code 0 pays it, a reader code above 0 declines it
     * and the payment stays open for another card. False if no card payment is open.
     */
    public synchronized boolean presentCard(int code)
    {
        if (1 != swipe)
        {
            return false;
        }
        JsonObject event = card(code);
        if (0 == code)
        {
            swipe = 0;
            event.addProperty("AMOUNT", swipePrice);
        }
        events.add(event);
        return true;
    }

    private JsonObject card(int code)
    {
        JsonObject event = new JsonObject();
        event.addProperty("CARDRES", code);
        event.addProperty("SLOT", swipeSlot);
        return event;
    }

    private void report(String key, String value)
    {
        JsonObject event = new JsonObject();
        event.addProperty(key, value);
        events.add(event);
    }

    /** The last content of screen command 160-165, or null. */
    public JsonObject getScreen(int command)
    {
        return screens.get(command);
    }

    /** The firmware bytes received so far in this update. */
    public synchronized byte[] getFirmware()
    {
        return firmware.toByteArray();
    }

    private static int number(JsonObject o, String key)
    {
        JsonElement e = o.get(key);
        return (null == e || e.isJsonNull()) ? -1 : e.getAsInt();
    }

    private static String text(JsonObject o, String key)
    {
        JsonElement e = o.get(key);
        return (null == e || e.isJsonNull()) ? null : e.getAsString();
    }
}
