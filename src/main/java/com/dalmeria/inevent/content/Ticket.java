package com.dalmeria.inevent.content;

public class Ticket extends AbstractModel {
}
