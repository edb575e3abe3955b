/*
 * A plain holder of five public short values with no behaviour.
 */
package com.norlenor;

final class PackedMetrics
{
    public short offsetY;
    public short left;
    public short top;
    public short width;
    public short height;
}
