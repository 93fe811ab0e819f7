package com.dalmeria.inevent.helper;

public class PresenceFor {
}
