package com.dalmeria.inevent.content;

public class PersonChat extends AbstractModel {
}
