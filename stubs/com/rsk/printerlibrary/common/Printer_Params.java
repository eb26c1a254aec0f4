// Stand-in for the PDA's printer library: the printer's layout parameters.
package com.rsk.printerlibrary.common;

public class Printer_Params {
    public enum ALIGN { LEFT, CENTER, RIGHT }

    public enum TEXT_ENLARGE { NORMAL, HEIGHT_DOUBLE, WIDTH_DOUBLE, HEIGHT_WIDTH_DOUBLE }

    public enum BAR_TEXT_POS { NONE, TOP, BOTTOM }
}
