package com.brilerel.link.ble;

final class EmptyPacketTaskOne implements Runnable {

    private ServiceHolder owner;

    EmptyPacketTaskOne(ServiceHolder owner) {

        this.owner = owner;

    }

    @Override
    public final void run() {

        // 发送一个空包
        owner.service.sendData(new byte[] {});

    }

}
