package com.dalmeria.inevent.content;

public class Ad extends AbstractModel {
}
