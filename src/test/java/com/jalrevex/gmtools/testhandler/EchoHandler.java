package com.jalrevex.gmtools.testhandler;

import com.jalrevex.gmtools.handler.GmtHandlerAnnotation;

/** 测试包里的echo，逻辑沿用示例的EchoHandler */
@GmtHandlerAnnotation(handler = "echo")
public class EchoHandler extends com.jalrevex.gmtools.example.handler.EchoHandler
{
}
