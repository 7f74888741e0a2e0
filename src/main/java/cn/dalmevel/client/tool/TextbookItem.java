package cn.dalmevel.client.tool;

/**
 * A textbook of the word screens; only named as a list element type.
 */
public class TextbookItem {
}
