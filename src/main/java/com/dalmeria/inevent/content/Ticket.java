package com.dalmeria.inevent.content;

/**
 * An event ticket, held by Event.
 */
public class Ticket extends AbstractModel {
}
