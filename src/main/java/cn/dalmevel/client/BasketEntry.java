package cn.dalmevel.client;

/**
 * One entry of the question basket: the subject key as the basket lists it (in quotes) and the
 * basket id it sits under.
 */
public class BasketEntry {
    public String subjectKey;
    public String basketId;
}
