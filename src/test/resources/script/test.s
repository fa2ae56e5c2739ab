# ScriptRunnerTest: arguments, a variable, a wait, a condition on a result
set stageID 3
41 "Hi \"you\"\n"   # a message
54 [1, 2] ["u", "l"] [4 4] [32, 32]
95 10
if 128 true $stageID
  41 "no"
else
  if 131 true 1
    36 3 4 "door.s"
  else
    41 "no"
  end
  42 "bgm"
end
