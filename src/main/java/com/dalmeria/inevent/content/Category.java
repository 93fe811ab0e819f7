package com.dalmeria.inevent.content;

public class Category extends AbstractModel {
}
