package com.brilerel.link.ble;

final class EmptyPacketTaskThree implements Runnable {

    private ServiceHolder owner;

    EmptyPacketTaskThree(ServiceHolder owner) {

        this.owner = owner;

    }

    @Override
    public final void run() {

        // 发送一个空包
        owner.service.sendData(new byte[] {});

    }

}
