// Stand-in for the MDB bill acceptor and coin changer on the MDB serial port (no cash hardware
// here). It reads the text lines MdbVendController writes, answers them as the units would, takes
// the bills and coins it is handed (acceptBill, acceptCoin) and pays out from what it holds.
package com.tallanor.springboard.cash;

import android_serialport_api.BoardStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CashAcceptorStandIn extends BoardStandIn
{
    private final StringBuilder input = new StringBuilder();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Integer> recycler = new ArrayList<>();
    private int paperLimit;
    private int coinLimit;
    private boolean enabled = true;
    private boolean recycle;
    private int tubes;

    /** Every command line the app wrote, in order. */
    public List<String> commands()
    {
        return commands;
    }

    /** A bill is put in: taken (true) if the units take money and it is within the bill limit. */
    public synchronized boolean acceptBill(int value)
    {
        if (!enabled || value <= 0 || value > paperLimit)
        {
            send("RETURN " + value);
            return false;
        }
        if (recycle)
        {
            recycler.add(value);
        }
        send("BILL " + value);
        return true;
    }

    /** A coin is put in: taken into the tubes (true) if within the coin limit. */
    public synchronized boolean acceptCoin(int value)
    {
        if (!enabled || value <= 0 || value > coinLimit)
        {
            send("RETURN " + value);
            return false;
        }
        tubes += value;
        send("COIN " + value);
        return true;
    }

    @Override
    protected synchronized void onReceive(byte[] data)
    {
        input.append(new String(data, StandardCharsets.ISO_8859_1));
        int end;
        while ((end = input.indexOf("\n")) >= 0)
        {
            String line = input.substring(0, end).trim();
            input.delete(0, end + 1);
            commands.add(line);
            answer(line.split(" "));
        }
    }

    private void answer(String[] f)
    {
        switch (f[0])
        {
            case "PAPER":
                paperLimit = Integer.parseInt(f[1]);
                break;
            case "COIN":
                coinLimit = Integer.parseInt(f[1]);
                break;
            case "CHANGE":
                recycle = !"0".equals(f[1]);
                break;
            case "ENABLE":
            case "RESET":
                enabled = true;
                break;
            case "DISABLE":
                enabled = false;
                break;
            case "STATUS":
                send("STATUS 1 1");
                return;
            case "PAYOUT":
                payOut(Integer.parseInt(f[1]));
                return;
            default:
                // card reader commands: no card reader on this bus, so nothing answers
                return;
        }
        send("OK " + f[0]);
    }

    /** Pays kept bills first, largest first, then coins from the tubes, as far as they go. */
    private void payOut(int amount)
    {
        int paper = 0;
        Collections.sort(recycler, Collections.reverseOrder());
        for (int i = 0; i < recycler.size(); i++)
        {
            if (paper + recycler.get(i) <= amount)
            {
                paper += recycler.remove(i--);
            }
        }
        int coin = Math.min(tubes, amount - paper);
        tubes -= coin;
        send("PAYOUT " + paper + " " + coin);
    }

    private void send(String line)
    {
        reply((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }
}
