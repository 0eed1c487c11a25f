package kd.bos.olapServer.common
