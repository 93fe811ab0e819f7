package com.dalmeria.inevent.content;

public class Feed extends AbstractModel {
}
