package recorder

class RecorderImpl : Recorder
