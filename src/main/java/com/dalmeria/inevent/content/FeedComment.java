package com.dalmeria.inevent.content;

public class FeedComment extends AbstractModel {
}
