package com.tallanor.springboard;

/**
 * Names of the SDK's settings values, as TcnShareUseData keeps them.
 */
public class BoardConfig
{
    /**
     * Board type of a serial port group: [1] spring board (group type 5, auth vend type "5"),
     * [2] lattice board (group type 6, vend type "6"); [0] no board.
     */
    public static final String[] BOARD_TYPES = { "NONE", "SPRING", "LATTICE" };

    /**
     * Kind of slot data the boards give: [0] first board spring, [1] first board lattice,
     * [2] spring and lattice mixed.
     */
    public static final String[] TCN_DATA_TYPE = { "SPRING", "LATTICE", "MIXED" };

    /**
     * Temperature control: [0] cool, [1] heat, [2] off.
     */
    public static final String[] TEMP_CONTROL_STYLE = { "COOL", "HEAT", "OFF" };
}
