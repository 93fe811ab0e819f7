package com.dalmeria.inevent.content;

public class LinkItem extends AbstractModel {
}
