package com.fenrorex.mirai.entity;

/** A command part of a recognize upload, such as cancel. */
public class ASRCommand {

    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
