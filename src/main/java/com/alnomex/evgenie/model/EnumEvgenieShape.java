package com.alnomex.evgenie.model;

/** List of available shapes to draw<br>
 *
 */
public enum EnumEvgenieShape
{
    /* valid drawable shapes */
    DOT,
    /**
     * Shapes follow DOT in the order of their constants, so ordinal() depends on this list.
     */
    SQUARE,
    STAR,
    TRIANGLE,
    RECTANGLE,
    PENTAGON,
    HEXAGON,
    HEPTAGON,
    OCTAGON;
}
