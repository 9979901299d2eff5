package com.fenrorex.mirai.entity;

/** A command part of a recognize upload, such as cancel. */
public class ASRCommand {

    public String command;
}
