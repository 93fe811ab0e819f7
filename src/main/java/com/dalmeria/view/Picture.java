package com.dalmeria.view;

public class Picture {
}
