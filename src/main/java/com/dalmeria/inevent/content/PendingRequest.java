package com.dalmeria.inevent.content;

public class PendingRequest extends AbstractModel {
}
