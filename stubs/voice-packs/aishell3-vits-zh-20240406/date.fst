sherpa-onnx stand-in voice pack file aishell3-vits-zh-20240406/date.fst: no model; the stand-in OfflineTts reads no file.
