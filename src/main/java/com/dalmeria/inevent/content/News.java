package com.dalmeria.inevent.content;

public class News extends AbstractModel {
}
