/*
 * Wraps a single java.awt.Color as an immutable data class.
 */
package cn.pridatra.ofd

data class DrawParam(val fillColor: java.awt.Color)
