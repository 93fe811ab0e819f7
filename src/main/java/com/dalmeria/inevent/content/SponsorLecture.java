package com.dalmeria.inevent.content;

public class SponsorLecture extends AbstractModel {
}
